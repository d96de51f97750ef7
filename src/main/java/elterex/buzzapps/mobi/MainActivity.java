/*
 * Empty subclass that exposes MainBrowseActivity under this package and inherits all of its
 * behavior.
 */
package elterex.buzzapps.mobi;

import com.melvofen.ui.main.MainBrowseActivity;

public class MainActivity extends MainBrowseActivity {
}
