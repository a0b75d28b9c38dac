/*
 * Shows fake player-list entries to a viewer by building and sending the server's player-info
 * packets through reflection. The constructor resolves every class and constructor up front, and
 * create() turns any failure into null. The viewer's getHandle, connection and send are resolved
 * lazily by the first delivery and then cached. add() and update() go through send(), which picks
 * enum actions by name and builds one entry per fake with entry(); remove() builds the remove
 * packet directly; both then hand off to deliver(). Any exception routes through fail(), after
 * which available() reports false.
 */
package at.pelnolin.vystormchat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * The {@link FakeEntries} implementation using server internals through reflection. The
 * NMS classes and constructors are resolved in the constructor: when this server's
 * internals differ from the expectations below, construction throws and {@link #create}
 * returns null. If a send fails later, the first failure reports itself, disables the
 * fake path permanently and returns false. Bound names:
 *
 * <ul>
 * <li>{@code net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket}: a
 *     constructor(EnumSet, List).</li>
 * <li>{@code ...ClientboundPlayerInfoUpdatePacket$Entry}: the widest declared constructor,
 *     with at least 6 parameters. Booleans fill in declaration order (the first is true);
 *     the first int is the ping, the second the list order.</li>
 * <li>{@code ...ClientboundPlayerInfoRemovePacket}: constructor(List).</li>
 * <li>{@code com.mojang.authlib.GameProfile}: constructor(UUID, String).</li>
 * <li>{@code io.papermc.paper.adventure.PaperAdventure}: static asVanilla(Component).</li>
 * <li>{@code net.minecraft.world.level.GameType}.SURVIVAL.</li>
 * <li>The player's getHandle(), whose {@code connection} field has a one-arg send(Packet),
 *     resolved on first delivery.</li>
 * </ul>
 */
final class NmsFakeEntries implements FakeEntries {
  /**
   * Package prefix shared by the packet class names.
   */
  private static final String PACKET_PACKAGE = "net.minecraft.network.protocol.game.";

  private final Logger log;
  private final Constructor<?> packet, entry, remove, profile;
  private final Class<?> actionClass;
  private final Method vanilla;
  private final Object survival;
  /**
   * True only when this server's Action enum has UPDATE_LIST_ORDER; exposed through ordered().
   */
  private final boolean ordered;
  /**
   * Set by fail() and never reset.
   */
  private boolean failed;
  /**
   * Null until the first delivery looks them up.
   */
  private Method handle, send;
  private Field connection;

  /** @throws ReflectiveOperationException when any bound piece is absent: {@link #create} returns null. */
  private NmsFakeEntries(Logger log) throws ReflectiveOperationException {
    this.log = log;
    Class<?> update = Class.forName(PACKET_PACKAGE + "ClientboundPlayerInfoUpdatePacket");
    Class<?> entryClass = Class.forName(PACKET_PACKAGE + "ClientboundPlayerInfoUpdatePacket$Entry");
    actionClass = Class.forName(PACKET_PACKAGE + "ClientboundPlayerInfoUpdatePacket$Action");
    // setAccessible because the declared constructor need not be public.
    packet = update.getDeclaredConstructor(EnumSet.class, List.class);
    packet.setAccessible(true);
    // The widest declared constructor.
    Constructor<?> best = null;
    // The comparison is strict, so among equally wide constructors the first one returned by
    // getDeclaredConstructors wins.
    for (Constructor<?> candidate : entryClass.getDeclaredConstructors())
      if (best == null || candidate.getParameterCount() > best.getParameterCount()) best = candidate;
    // If the widest constructor has only 5 parameters, this throws and create() returns null.
    if (best == null || best.getParameterCount() < 6)
      throw new NoSuchMethodException("no player info entry constructor");
    entry = best;
    entry.setAccessible(true);
    remove = Class.forName(PACKET_PACKAGE + "ClientboundPlayerInfoRemovePacket").getConstructor(List.class);
    profile = Class.forName("com.mojang.authlib.GameProfile").getConstructor(UUID.class, String.class);
    Class<?> adventure = Class.forName("io.papermc.paper.adventure.PaperAdventure");
    vanilla = adventure.getMethod("asVanilla", Class.forName("net.kyori.adventure.text.Component"));
    Class<?> gameType = Class.forName("net.minecraft.world.level.GameType");
    // A static field, hence get(null).
    survival = gameType.getField("SURVIVAL").get(null);
    boolean hasOrder = false;
    for (Object constant : actionClass.getEnumConstants())
      if (constant.toString().equals("UPDATE_LIST_ORDER")) hasOrder = true;
    ordered = hasOrder;
  }

  /** The reflective implementation, or null when the internals differ. */
  static NmsFakeEntries create(Logger log) {
    try {
      return new NmsFakeEntries(log);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
      // Debug level only: null here is an expected outcome on servers with other internals.
      log.log(Level.FINE, "Fake tab entries unavailable: " + unsupported);
      return null;
    }
  }

  @Override
  public boolean available() {
    return !failed;
  }

  @Override
  public boolean ordered() {
    return ordered;
  }

  @Override
  public boolean add(Player viewer, Collection<TabDiff.Fake> fakes) {
    // Action names this server's enum lacks are silently skipped by send(), for example
    // UPDATE_LIST_ORDER when ordered() is false.
    return send(viewer, fakes, "ADD_PLAYER", "UPDATE_LISTED", "UPDATE_LATENCY",
        "UPDATE_DISPLAY_NAME", "UPDATE_GAME_MODE", "UPDATE_LIST_ORDER");
  }

  @Override
  public boolean update(Player viewer, Collection<TabDiff.Fake> fakes) {
    // Only ping, display and order change here; the entries must already have been added.
    return send(viewer, fakes, "UPDATE_LATENCY", "UPDATE_DISPLAY_NAME", "UPDATE_LIST_ORDER");
  }

  @Override
  public boolean remove(Player viewer, Collection<UUID> ids) {
    // An empty list sends nothing and counts as success.
    if (ids.isEmpty()) return true;
    try {
      return deliver(viewer, remove.newInstance(new ArrayList<>(ids)));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
      return fail(broken);
    }
  }

  private boolean send(Player viewer, Collection<TabDiff.Fake> fakes, String... names) {
    if (fakes.isEmpty()) return true;
    try {
      // A raw EnumSet, because the action type is known only at runtime.
      EnumSet actions = EnumSet.noneOf((Class) actionClass);
      // Every call rescans all constants against all requested names.
      for (Object constant : actionClass.getEnumConstants())
        for (String name : names)
          if (constant.toString().equals(name)) actions.add(constant);
      List<Object> entries = new ArrayList<>();
      for (TabDiff.Fake fake : fakes) entries.add(entry(fake));
      return deliver(viewer, packet.newInstance(actions, entries));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
      return fail(broken);
    }
  }

  /** Fill the ctor by parameter type: first int ping, second int order, survival game mode. */
  private Object entry(TabDiff.Fake fake) throws ReflectiveOperationException {
    Class<?>[] types = entry.getParameterTypes();
    Object[] args = new Object[types.length];
    int booleans = 0;
    int ints = 0;
    // For parameters (UUID, GameProfile, boolean, int, GameType, Component) this yields id,
    // profile(id, sortName), true, ping, SURVIVAL and asVanilla(display). A second boolean would
    // be false, and a second int gets the order.
    for (int i = 0; i < types.length; i++) {
      Class<?> type = types[i];
      if (type == UUID.class) args[i] = fake.id();
      else if (type == profile.getDeclaringClass()) args[i] = profile.newInstance(fake.id(), fake.sortName());
      else if (type == boolean.class) args[i] = booleans++ == 0; // the first boolean (listed) is true
      else if (type == int.class) args[i] = ints++ == 0 ? fake.ping() : fake.order(); // latency = ping, then order
      else if (type == survival.getClass() || type.isInstance(survival)) args[i] = survival;
      else if (type.getName().equals("net.minecraft.network.chat.Component"))
        args[i] = vanilla.invoke(null, fake.display());
      else args[i] = null; // any other slot, e.g. a remote chat session
    }
    return entry.newInstance(args);
  }

  /** Send a packet to the viewer's connection; the reflective lookup is cached on first use. */
  private boolean deliver(Player viewer, Object packetObject) throws ReflectiveOperationException {
    if (handle == null) {
      // Cached from the first viewer's class; later viewers use the same methods.
      handle = viewer.getClass().getMethod("getHandle");
      Class<?> serverPlayer = handle.getReturnType();
      connection = serverPlayer.getField("connection");
      // getMethods lists public methods, including inherited ones; if several match, the last one
      // wins.
      for (Method method : connection.getType().getMethods())
        if (method.getName().equals("send") && method.getParameterCount() == 1
            && method.getParameterTypes()[0].getName().equals("net.minecraft.network.protocol.Packet"))
          send = method;
      // The throw reaches the caller's catch and so ends in fail().
      if (send == null) throw new NoSuchMethodException("send(Packet)");
    }
    Object listener = connection.get(handle.invoke(viewer));
    // A viewer without a connection returns false without calling fail(), so the fake path stays
    // available.
    if (listener == null) return false;
    send.invoke(listener, packetObject);
    return true;
  }

  private boolean fail(Throwable broken) {
    // Once, not per send: the fake path is dead from here on.
    if (!failed) log.log(Level.WARNING,
        "Fake tab entries stopped (the server's packets differ from what was expected): " + broken);
    // From here on available() reports false.
    failed = true;
    return false;
  }
}
