// Stand-in for the VK SDK's error, which the game brings: the message the bridge reads.
package com.vk.sdk.api;

public class VKError {

    public final String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
