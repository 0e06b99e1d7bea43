// Stand-in for the host platform's AttachmentService: the add-on calls none of it here.
package org.welvelix.social.attachment;

import org.springframework.stereotype.Component;

@Component
public class AttachmentService {
}
