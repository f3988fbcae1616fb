package net.minecraft.command;

import net.minecraft.util.IChatComponent;

/** Stand-in for Minecraft 1.8.9's ICommandSender: who reads a command's chat lines. */
public interface ICommandSender {
    void func_145747_a(IChatComponent message);
}
