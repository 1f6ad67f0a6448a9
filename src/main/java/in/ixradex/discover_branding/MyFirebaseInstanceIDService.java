/*
 * An empty class that holds no members and has no behaviour.
 */
package in.ixradex.discover_branding;

public class MyFirebaseInstanceIDService {
}
