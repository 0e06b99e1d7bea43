// Stand-in for the host platform's FileService: the add-on calls none of it here.
package org.welvelix.commons.file.services;

import org.springframework.stereotype.Component;

@Component
public class FileService {
}
