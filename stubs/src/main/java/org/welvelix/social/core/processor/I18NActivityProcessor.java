// Stand-in for the host platform's I18NActivityProcessor: the add-on calls none of it here.
package org.welvelix.social.core.processor;

import org.springframework.stereotype.Component;

@Component
public class I18NActivityProcessor {
}
