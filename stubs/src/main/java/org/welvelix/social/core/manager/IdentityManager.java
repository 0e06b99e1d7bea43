// Stand-in for the host platform's identity manager: one social identity per user, numbered in
// memory.
package org.welvelix.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;
import org.welvelix.social.core.identity.model.Identity;

@Component
public class IdentityManager {

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  private final AtomicLong            lastId     = new AtomicLong();

  public Identity getOrCreateUserIdentity(String username) {
    return identities.computeIfAbsent(username, name -> new Identity(String.valueOf(lastId.incrementAndGet())));
  }
}
