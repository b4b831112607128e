/*
 * Lets callers request a titled message, or a toast with a given length.
 */
package uk.co.solvalia.scorehelper.util;

public interface ShowAsyncMessage
{
    public void showMessageAsync(String title, String message);
    public void toastAsync(String message, int toastLength);
}
