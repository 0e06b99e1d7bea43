// Stand-in for the host platform's UserPortalConfigService: the add-on calls none of it here.
package org.welvelix.portal.config;

import org.springframework.stereotype.Component;

@Component
public class UserPortalConfigService {
}
