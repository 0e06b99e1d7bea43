/*
 * Enumerates three identifier kinds: group, membership and user.
 */
package org.welvelix.wiki.service;

public enum IDType {
  GROUP, MEMBERSHIP, USER;
}
