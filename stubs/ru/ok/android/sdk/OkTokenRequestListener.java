// Stand-in for the OK SDK's token listener, which the game brings.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {

    void onSuccess(String token);

    void onError();

    void onCancel();
}
