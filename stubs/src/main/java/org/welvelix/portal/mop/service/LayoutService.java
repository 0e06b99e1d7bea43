// Stand-in for the host platform's LayoutService: the add-on calls none of it here.
package org.welvelix.portal.mop.service;

import org.springframework.stereotype.Component;

@Component
public class LayoutService {
}
