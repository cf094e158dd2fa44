/*
 * Holds one requested action in memory only; it is not an entity and nothing here stores it. Its
 * status starts as "NEW" and changes only through setActionStatus. Its arguments are readable; the
 * other fields are set once in the constructor and never read here.
 */
package oracle.rat.tfa.entity;

/**
 * A piece of work a host asked for: its name, the host that runs it, who asked (requester) and
 * the arguments, with the status of its run.
 */
public class Action {

    private String actionName;
    private String hostName;
    private String requester;
    private String actionArgs;
    private String actionStatus = "NEW";

    public Action(String actionName, String hostName, String requester, String actionArgs)
    {
        this.actionName = actionName;
        this.hostName = hostName;
        this.requester = requester;
        this.actionArgs = actionArgs;
    }

    public String getActionArgs()
    {
        return actionArgs;
    }

    public void setActionStatus(String actionStatus)
    {
        this.actionStatus = actionStatus;
    }
}
