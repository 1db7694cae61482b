/*
 * Rule record pairing a condition with an action's name, type and value.
 */
package syrelio.sdk;

public class RuleAction {
    public RuleCondition condition;
    public String actionName;
    public String actionType;
    public String actionValue;
}
