// Stand-in for ZipSigner's progress listener interface.
package kellinwood.security.zipsigner;

public interface ProgressListener {
	void onProgress(ProgressEvent event);
}
