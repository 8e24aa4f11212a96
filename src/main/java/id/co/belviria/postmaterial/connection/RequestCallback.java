/*
 * Receives SimpleHttpTask results: the body with its HTTP status, or an error message, and then a
 * completion call.
 */
package id.co.belviria.postmaterial.connection;

public interface RequestCallback {
    void onComplete();
    void onResponse(String response, int code);
    void onError(String error);
}
