package net.minecraft.command;

/** Stand-in for Minecraft 1.8.9's CommandException: a command's error, shown to its sender. */
public class CommandException extends Exception {
    public CommandException(String message, Object... objects) { super(message); }
}
