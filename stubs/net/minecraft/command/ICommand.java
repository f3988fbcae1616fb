package net.minecraft.command;

import java.util.List;

import net.minecraft.util.BlockPos;

/** Stand-in for Minecraft 1.8.9's ICommand: a named command, run with its arguments, that completes them. */
public interface ICommand {
    String func_71517_b();
    void func_71515_b(ICommandSender sender, String[] args) throws CommandException;
    List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos position);
}
