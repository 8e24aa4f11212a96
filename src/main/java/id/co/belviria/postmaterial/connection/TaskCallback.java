/*
 * Receives HttpPostTask results, each tagged with the index of its URL.
 */
package id.co.belviria.postmaterial.connection;

interface TaskCallback {
    void onComplete();
    void onResponse(String response, int index);
    void onError(String error);
}
