/*
 * Stand-in for framework.Task, a type of outside code that cannot be had.
 * The library only passes it around (LogFileParser.setTask); no member of it is called.
 */
package framework;

public class Task {
}
