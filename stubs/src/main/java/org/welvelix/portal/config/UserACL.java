// Stand-in for the host platform's UserACL: the add-on calls none of it here.
package org.welvelix.portal.config;

import org.springframework.stereotype.Component;

@Component
public class UserACL {
}
