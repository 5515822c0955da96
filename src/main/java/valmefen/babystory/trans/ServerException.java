package valmefen.babystory.trans;

/**
 * The server answered with a status other than 200.
 */
public class ServerException extends Exception {
	/**
	 * Exception is Serializable; this id fixes the serialised form.
	 */
	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
