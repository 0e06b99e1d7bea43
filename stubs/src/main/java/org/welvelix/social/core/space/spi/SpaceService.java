// Stand-in for the host platform's SpaceService: the add-on calls none of it here.
package org.welvelix.social.core.space.spi;

import org.springframework.stereotype.Component;

@Component
public class SpaceService {
}
