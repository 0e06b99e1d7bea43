// Stand-in for the host platform's ProfilePropertyService: the add-on calls none of it here.
package org.welvelix.social.core.profileproperty;

import org.springframework.stereotype.Component;

@Component
public class ProfilePropertyService {
}
