// Stand-in for ZipSigner's progress event: a message and the percentage done.
package kellinwood.security.zipsigner;

public class ProgressEvent {
	private final String message;
	private final int percentDone;

	ProgressEvent(String message, int percentDone) {
		this.message = message;
		this.percentDone = percentDone;
	}

	public String getMessage() {
		return message;
	}

	public int getPercentDone() {
		return percentDone;
	}
}
