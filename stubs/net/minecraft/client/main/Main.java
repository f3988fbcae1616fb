package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ChunkProviderClient;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's client (Minecraft 1.8.9 with Forge), not the game: it opens the window,
 * makes a small world from a seed in place of the server, creates the @Mod class and calls its init,
 * then does the host's part each frame and runs the actions read from standard input, one a line.
 * It draws nothing of its own: the vanilla terrain renderer is not rebuilt.
 */
public class Main {
    private final Map<String, String> options = new HashMap<>();
    private final PrintStream out;
    private final ICommandSender sender;
    private final Minecraft mc;
    private final EntityPlayer player = new EntityPlayer();
    private final long seed;
    /** Where the next frame is saved as a PNG before it is shown, as the game's screenshot key does. */
    private File screenshot;

    public static void main(String[] args) throws Exception {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        Main game = new Main(args, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && game.act(line)) { }
        game.quit();
        Display.destroy();
        System.exit(0);
    }

    /**
     * Options, each "--name value": gameDir, world and seed or server, renderDistance, x, z; mod
     * names the @Mod class.
     */
    public Main(String[] args, PrintStream out) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        this.out = out;
        sender = message -> out.println(message.func_150260_c());
        if (!Display.isCreated()) {
            Display.setDisplayMode(new DisplayMode(854, 480));
            Display.setTitle("Minecraft 1.8.9");
            Display.create();
        }
        mc = new Minecraft(new File(option("gameDir", "run")));
        mc.field_71474_y.field_151451_c = Integer.parseInt(option("renderDistance", "8"));
        seed = Long.parseLong(option("seed", "1"));
        move(Integer.parseInt(option("x", "0")), Integer.parseInt(option("z", "0")));
        player.field_70163_u = player.field_70137_T = 90.0;
        mc.renderViewEntity = player;
        // The game starts each mod on fresh buses; a new start in the same process does the same.
        MinecraftForge.EVENT_BUS.clear();
        FMLCommonHandler.instance().bus().clear();
        Class<?> type = Class.forName(option("mod", "dev.brinolia.BrinoliaMod"));
        if (!type.isAnnotationPresent(Mod.class)) throw new IllegalArgumentException(type + " is not a @Mod class");
        Object mod = type.newInstance();
        for (Method method : type.getMethods())
            if (method.isAnnotationPresent(Mod.EventHandler.class)) method.invoke(mod, new FMLInitializationEvent());
        if (options.containsKey("server")) mc.currentServerData = new ServerData(options.get("server"));
        else mc.integratedServer = new IntegratedServer(option("world", "New World"), seed);
        mc.field_71441_e = new WorldClient(new WorldProvider(0, false));
    }

    private String option(String name, String value) { return options.getOrDefault(name, value); }

    private void move(int x, int z) {
        player.field_70165_t = player.field_70142_S = x + 0.5;
        player.field_70161_v = player.field_70136_U = z + 0.5;
    }

    /**
     * Runs one action and prints what the game would show; false once the game is to quit.
     */
    public boolean act(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "quit": return false;
                case "frames": for (int i = Integer.parseInt(words[1]); i > 0; i--) frame(); break;
                case "move": move(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                case "tab":
                    List<String> completions = ClientCommandHandler.instance.func_180524_a(sender, line.replaceFirst("^\\s*tab\\s+", ""), null);
                    out.println(completions == null ? "" : String.join(" ", completions));
                    break;
                case "set": set(words); break;
                case "reload": mc.resources.reload(); break;
                case "overlay":
                    RenderGameOverlayEvent.Text text = new RenderGameOverlayEvent.Text();
                    MinecraftForge.EVENT_BUS.post(text);
                    for (String left : text.left) out.println(left);
                    break;
                case "screenshot": screenshot = new File(words[1]); frame(); break;
                case "": break;
                default:
                    if (!line.trim().startsWith("/")) out.println("Unknown action: " + line);
                    else if (ClientCommandHandler.instance.func_71556_a(sender, line) == 0) out.println("Unknown command. Try /help.");
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        return true;
    }

    /** Leaving the world, as the game does on quitting. */
    public void quit() { if (mc.field_71441_e != null) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(mc.field_71441_e)); }

    private void set(String[] words) {
        Block block = Block.field_149771_c.func_82594_a(new ResourceLocation(words[4]));
        BlockPos position = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        if (block == null) out.println("Unknown block " + words[4]);
        else if (!mc.field_71441_e.func_175656_a(position, block.func_176223_P())) out.println("That position is not loaded");
    }

    /**
     * One frame: chunks beyond the render distance unload and those within it load, the client
     * tick ends, then the view is set up and the world's render events are posted.
     */
    private void frame() {
        int distance = mc.field_71474_y.field_151451_c;
        int chunkX = (int) Math.floor(player.field_70165_t) >> 4, chunkZ = (int) Math.floor(player.field_70161_v) >> 4;
        ChunkProviderClient chunks = mc.field_71441_e.chunks;
        for (Iterator<Chunk> it = chunks.chunks.values().iterator(); it.hasNext();) {
            Chunk chunk = it.next();
            if (Math.max(Math.abs(chunk.field_76635_g - chunkX), Math.abs(chunk.field_76647_h - chunkZ)) <= distance) continue;
            chunk.func_177417_c(false);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
            it.remove();
        }
        for (int x = chunkX - distance; x <= chunkX + distance; x++)
            for (int z = chunkZ - distance; z <= chunkZ + distance; z++) {
                if (!(chunks.func_73154_d(x, z) instanceof EmptyChunk)) continue;
                Chunk chunk = generate(x, z);
                chunks.chunks.put(ChunkProviderClient.key(x, z), chunk);
                chunk.func_177417_c(true);
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
            }
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        // The vanilla view: a far plane that fits the render distance, eyes 1.62 above the feet,
        // looking north and 25 degrees down, linear fog over the last quarter of the distance.
        float far = distance * 16F, near = 0.05F, top = near * (float) Math.tan(Math.toRadians(35.0));
        float aspect = (float) Display.getWidth() / Display.getHeight();
        GL11.glViewport(0, 0, Display.getWidth(), Display.getHeight());
        GL11.glClearColor(0.62F, 0.75F, 1F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glFrustum(-top * aspect, top * aspect, -top, top, near, far * (float) Math.sqrt(2.0));
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glRotatef(25F, 1F, 0F, 0F);
        GL11.glTranslatef(0F, -1.62F, 0F);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_FOG);
        GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
        GL11.glFog(GL11.GL_FOG_COLOR, (FloatBuffer) BufferUtils.createFloatBuffer(4).put(new float[] {0.62F, 0.75F, 1F, 1F}).flip());
        GL11.glFogf(GL11.GL_FOG_START, far * 0.75F);
        GL11.glFogf(GL11.GL_FOG_END, far);
        MinecraftForge.EVENT_BUS.post(new EntityViewRenderEvent.FogDensity(player, 0.1F));
        MinecraftForge.EVENT_BUS.post(new EntityViewRenderEvent.RenderFogEvent(player, 0));
        MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(1F));
        if (screenshot != null) save(screenshot);
        screenshot = null;
        Display.update();
    }

    private void save(File file) {
        int width = Display.getWidth(), height = Display.getHeight();
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
            }
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The stand-in for the game's server: hills from the seed's value noise, stone under dirt
     * under grass, sand at the shore and water up to sea level 62, sky light over the height map.
     */
    private Chunk generate(int chunkX, int chunkZ) {
        Chunk chunk = new Chunk(mc.field_71441_e, chunkX, chunkZ);
        IBlockState stone = state("stone"), dirt = state("dirt"), grass = state("grass"), sand = state("sand"), water = state("water");
        for (int x = chunkX << 4; x < chunkX + 1 << 4; x++)
            for (int z = chunkZ << 4; z < chunkZ + 1 << 4; z++) {
                int height = (int) (64 + 14 * noise(x / 48.0, z / 48.0) + 5 * noise(x / 12.0, z / 12.0));
                for (int y = 0; y <= Math.max(height, 62); y++)
                    chunk.func_177436_a(new BlockPos(x, y, z), y > height ? water : y == height ? (height < 64 ? sand : grass) : y > height - 4 ? dirt : stone);
            }
        chunk.func_76603_b();
        return chunk;
    }

    private static IBlockState state(String name) { return Block.field_149771_c.func_82594_a(new ResourceLocation(name)).func_176223_P(); }

    /** Smoothed value noise in -1..1 on a unit grid. */
    private double noise(double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double northWest = value(x0, z0), southWest = value(x0, z0 + 1);
        double north = northWest + (value(x0 + 1, z0) - northWest) * fx;
        double south = southWest + (value(x0 + 1, z0 + 1) - southWest) * fx;
        return north + (south - north) * fz;
    }

    private double value(int x, int z) { return new Random(seed ^ x * 341873128712L ^ z * 132897987541L).nextDouble() * 2 - 1; }
}
