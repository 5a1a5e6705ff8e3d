package lsim.application;

/**
 * Stand-in for the host framework's application manager interface; nothing calls a member of it.
 */
public interface ApplicationManager {
}
