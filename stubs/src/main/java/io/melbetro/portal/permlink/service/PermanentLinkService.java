// Stand-in for the host platform's PermanentLinkService: the add-on calls none of it here.
package io.melbetro.portal.permlink.service;

import org.springframework.stereotype.Component;

@Component
public class PermanentLinkService {
}
