package push.core.data.prefs;

/**
 * Names the second preferences file that a backup restore clears.
 */
public class SecondaryPreferences {
}
