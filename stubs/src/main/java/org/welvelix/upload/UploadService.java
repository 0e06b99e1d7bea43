// Stand-in for the host platform's UploadService: the add-on calls none of it here.
package org.welvelix.upload;

import org.springframework.stereotype.Component;

@Component
public class UploadService {
}
