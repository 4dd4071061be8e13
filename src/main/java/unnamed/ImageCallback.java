/*
 * Receiver for gateway reply packets, error text and image download requests.
 */
package unnamed;

public interface ImageCallback {

	void handleResponses(ImageRequest[] packets);

	void handleError(String message);

	void requestImage(String url, int itemIndex);
}
