package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft 1.8.9's CommandBase: number parsing and completion helpers. */
public abstract class CommandBase implements ICommand {
    /**
     * This throws a plain CommandException, while the game throws its NumberInvalidException
     * subclass with translated messages.
     */
    public static int func_175764_a(String input, int min, int max) throws CommandException {
        int value;
        try {
            value = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            throw new CommandException("'" + input + "' is not a valid number");
        }
        if (value < min) throw new CommandException("The number you have entered (" + value + ") is too small, it must be at least " + min);
        if (value > max) throw new CommandException("The number you have entered (" + value + ") is too big, it must be at most " + max);
        return value;
    }

    /** The options that start with the last argument, ignoring case. */
    public static List<String> func_71530_a(String[] args, String... options) {
        String last = args[args.length - 1];
        List<String> result = new ArrayList<>();
        for (String option : options) if (option.regionMatches(true, 0, last, 0, last.length())) result.add(option);
        return result;
    }
}
