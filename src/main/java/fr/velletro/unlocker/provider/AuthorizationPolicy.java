/*
 * Contract for deciding whether a query Uri and projection are authorized, and for supplying the
 * query details it matches against.
 */
package fr.velletro.unlocker.provider;

import android.net.Uri;

public interface AuthorizationPolicy
{
	public boolean isAuthorized(Uri uri, String[] projection);
	
	public String getUriMatcherPath();

	public Uri getQueryUri();

	public String[] getQuerySelectionArgs();
}
