/*
 * A FileProvider subclass that adds no behavior of its own.
 */
package norvatix.photo.android.app.addquick;

public class GenericFileProvider extends androidx.core.content.FileProvider { }
