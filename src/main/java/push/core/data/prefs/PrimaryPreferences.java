package push.core.data.prefs;

/**
 * Names the library's preferences file: its canonical name is the file name.
 */
public class PrimaryPreferences {
}
