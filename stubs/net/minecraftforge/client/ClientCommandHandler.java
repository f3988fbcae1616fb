package net.minecraftforge.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

/** Stand-in for Forge's ClientCommandHandler: runs a typed "/name args" line on its client command. */
public class ClientCommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();
    private final Map<String, ICommand> commands = new HashMap<>();

    public ICommand func_71560_a(ICommand command) {
        commands.put(command.func_71517_b(), command);
        return command;
    }

    /** 1 when a client command ran, even with an error, which goes to the sender; 0 when none is named. */
    public int func_71556_a(ICommandSender sender, String message) {
        String[] words = message.trim().replaceFirst("^/", "").split(" +");
        ICommand command = commands.get(words[0]);
        if (command == null) return 0;
        try {
            command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            sender.func_145747_a(new ChatComponentText(e.getMessage()));
        }
        return 1;
    }

    /** Completions for the last word of a command line, or null. */
    public List<String> func_180524_a(ICommandSender sender, String input, BlockPos position) {
        String[] words = input.replaceFirst("^/", "").split(" ", -1);
        ICommand command = words.length < 2 ? null : commands.get(words[0]);
        return command == null ? null : command.func_180525_a(sender, Arrays.copyOfRange(words, 1, words.length), position);
    }
}
