package app.http;

import java.io.IOException;

/**
 * Receives a Call's asynchronous outcome, either an IOException or a Response.
 */
public interface Callback {

    void onFailure(Call call, IOException exception);

    void onResponse(Call call, Response response);
}
