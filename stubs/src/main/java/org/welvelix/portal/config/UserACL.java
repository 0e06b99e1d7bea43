// Stand-in for the host platform's access control: the security identity of a user.
package org.welvelix.portal.config;

import org.springframework.stereotype.Component;
import org.welvelix.services.security.Identity;

@Component
public class UserACL {

  public Identity getUserIdentity(String username) {
    return new Identity(username);
  }
}
