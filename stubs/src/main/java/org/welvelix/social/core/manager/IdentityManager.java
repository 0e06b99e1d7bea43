// Stand-in for the host platform's IdentityManager: the add-on calls none of it here.
package org.welvelix.social.core.manager;

import org.springframework.stereotype.Component;

@Component
public class IdentityManager {
}
