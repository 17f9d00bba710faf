/**
 * The factory the store manager hands out through getCallback(); the program asks nothing of it
 * yet.
 */
public final class ConnectionFactory {
}
