/*
 * Tests, under JUnit 5, how the model builds absolute links from a shared static base URL, pages
 * lists and sets into offset and limit windows with first, prev, next and last links, and copies,
 * compares and checks the ids of S3UploadPolicy values. The @BeforeEach step sets the base URL
 * before every test, so every expected link can start with BASE. Each test builds its own policies
 * through the policy helper.
 */
package com.galvitor.filemigrate.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The model's public calls: links, paging, patch, diff, hasChanged and validateId. */
class ModelTest {
  /**
   * Every expected link below is built from this string, so it must match what baseUrl passes to
   * setBaseUrl.
   */
  static final String BASE = "http://localhost:9444/api";

  @BeforeEach
  void baseUrl() {
    ResourceLinks.setBaseUrl(BASE);
  }

  /**
   * Fills only name, path and purge interval; the other five constructor arguments stay null,
   * which the patch and diff tests rely on.
   */
  static S3UploadPolicy policy(String name, String path, Integer purge) {
    return new S3UploadPolicy(name, path, null, purge, null, null, null, null);
  }

  @Test
  void linksAreAbsoluteAndRelateToSelf() {
    ResourceLinks links = new ResourceLinks("policies", "login");
    // relate appends the suffix to the self link, while put resolves the value against the base
    // URL alone and escapes the space as %20.
    links.relate("page", "?offset=0");
    links.put("doc", "a b");
    assertEquals(BASE + "/policies", links.get("self"));
    assertEquals(BASE + "/policies/login", links.get("login"));
    assertEquals(BASE + "/policies?offset=0", links.get("page"));
    assertEquals(BASE + "/a%20b", links.get("doc"));
    assertEquals(BASE, new ResourceLinks("").get("self"));
  }

  @Test
  void listPagingLinks() {
    List<S3UploadPolicy> page = Collections.nCopies(10, policy("dir1", "/p", 0));
    // With offset 0, limit 10 and count 25, next is 0+10=10 and last is 20, the start of the final
    // partial page; at offset 0 there is no first or prev.
    ResourceLinks first = new ResourceList<>("p", page, 0, 10, 25).getLinks();
    assertNull(first.get("first"));
    assertNull(first.get("prev"));
    assertEquals(BASE + "/p?offset=10&limit=10", first.get("next"));
    assertEquals(BASE + "/p?offset=20&limit=10", first.get("last"));
    // Offset 5 minus limit 10 would be negative, so prev is expected at 0; with count 30 the last
    // page starts at 20.
    ResourceLinks middle = new ResourceList<>("p", page, 5, 10, 30).getLinks();
    assertEquals(BASE + "/p?offset=0&limit=10", middle.get("first"));
    assertEquals(BASE + "/p?offset=0&limit=10", middle.get("prev"));
    assertEquals(BASE + "/p?offset=20&limit=10", middle.get("last"));
    // From offset 10 the next page starts at 20, which is also the last page for 25 items.
    ResourceLinks beforeEnd = new ResourceList<>("p", page, 10, 10, 25).getLinks();
    assertEquals(BASE + "/p?offset=20&limit=10", beforeEnd.get("next"));
    assertEquals(BASE + "/p?offset=20&limit=10", beforeEnd.get("last"));
    // At offset 20 with 25 items, 20+10 passes the count, so there is no next, and prev is
    // 20-10=10.
    ResourceLinks end = new ResourceList<>("p", page.subList(0, 5), 20, 10, 25).getLinks();
    assertEquals(BASE + "/p?offset=10&limit=10", end.get("prev"));
    assertNull(end.get("next"));
  }

  @Test
  void setsArePagedByOffsetAndLimit() {
    Set<S3UploadPolicy> set = new LinkedHashSet<>();
    for (int i = 0; i < 10; i++) set.add(policy("dir" + i, "/p" + i, i));
    // The LinkedHashSet keeps insertion order, so offset 4 and limit 3 pick dir4 to dir6, while
    // the count stays the full size of 10 and next is 4+3=7.
    ResourceList<S3UploadPolicy> list = new ResourceList<>("p", set, 4, 3);
    assertEquals(Arrays.asList("dir4", "dir5", "dir6"), list.getResources().stream().map(S3UploadPolicy::getName).collect(java.util.stream.Collectors.toList()));
    assertEquals(10, list.getCount());
    assertEquals(BASE + "/p?offset=7&limit=3", list.getLinks().get("next"));
    assertTrue(new ResourceList<>("p", set, 10, 3).getResources().isEmpty());
    // A limit of 0 takes everything from the offset on: 10-4=6 items.
    assertEquals(6, new ResourceList<>("p", set, 4, 0).getResources().size());
  }

  @Test
  void patchAndDiffSkipNullValuesUnlessAllIsAsked() {
    S3UploadPolicy stored = policy("dir1", "/in", 2);
    S3UploadPolicy change = policy(null, null, 5);
    // Name and path are null in change, so diff skips them and lists only the purge interval,
    // which differs (2 against 5).
    assertEquals(Collections.singletonList("purgeInterval"), stored.diff(change));
    assertTrue(stored.patch(change));
    assertEquals("/in", stored.getPath());
    assertEquals(5, stored.getPurgeInterval());
    // The purge interval is already 5, so a second patch finds nothing to change and returns
    // false.
    assertFalse(stored.patch(change));
    // Passing true copies null values too, which clears the stored path.
    assertTrue(stored.patch(change, true));
    assertNull(stored.getPath());
  }

  @Test
  void hasChangedIgnoresNullsInTheOtherResource() {
    S3UploadPolicy stored = policy("dir1", null, 2);
    // Name is null in the other policy and is skipped, and the purge intervals are equal, so
    // nothing counts as changed.
    assertFalse(stored.hasChanged(policy(null, null, 2), "name", "purgeInterval"));
    assertTrue(stored.hasChanged(policy(null, "/x", 2), "path"));
    // A differing name counts as a change even though the other purge interval is null.
    assertTrue(stored.hasChanged(policy("dir2", null, null), "name"));
  }

  @Test
  void validateIdRejectsAnotherId() {
    policy("dir1", null, null).validateId("dir1");
    assertThrows(IllegalArgumentException.class, () -> policy("dir1", null, null).validateId("dir2"));
    // For SimpleResource, validateId accepts any id without throwing.
    new SimpleResource().validateId("anything");
  }
}
