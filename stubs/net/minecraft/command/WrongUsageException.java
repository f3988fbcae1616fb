package net.minecraft.command;

/** Stand-in for Minecraft 1.8.9's WrongUsageException: a command's usage, shown on bad input. */
public class WrongUsageException extends CommandException {
    public WrongUsageException(String message, Object... objects) { super("Usage: " + message); }
}
