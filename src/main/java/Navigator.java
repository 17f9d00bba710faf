/**
 * Opens a link met in a response, such as the "go" target of a WML page.
 */
public interface Navigator {

    void openLink(String url);
}
