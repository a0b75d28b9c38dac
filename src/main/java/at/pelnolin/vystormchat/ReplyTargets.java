package at.pelnolin.vystormchat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers each player's reply partner, set in both directions on every delivered private
 * message. A locked player keeps their current partner, and lock succeeds only when a partner
 * already exists.
 */
final class ReplyTargets {
    private final Map<UUID,UUID>partners=new ConcurrentHashMap<>();
    private final Set<UUID>locked=ConcurrentHashMap.newKeySet();
    UUID partner(UUID player){return partners.get(player);}
    boolean lock(UUID player){return partners.containsKey(player)&&locked.add(player);}
    boolean locked(UUID player){return locked.contains(player);}
    boolean unlock(UUID player){return locked.remove(player);}
    void delivered(UUID sender,UUID target){if(!locked.contains(sender))partners.put(sender,target);if(!locked.contains(target))partners.put(target,sender);}
    void forget(UUID player){locked.remove(player);partners.remove(player);}
}
