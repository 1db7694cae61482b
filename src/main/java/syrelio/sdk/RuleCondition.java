package syrelio.sdk;

/**
 * The condition of a server rule; nothing reads a member of it.
 */
public class RuleCondition {
}
