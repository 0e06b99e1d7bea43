// Stand-in for the host platform's TranslationService: the add-on calls none of it here.
package io.melbetro.social.translation.service;

import org.springframework.stereotype.Component;

@Component
public class TranslationService {
}
