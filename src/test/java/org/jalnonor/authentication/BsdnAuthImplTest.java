/*
 * Checks BsdnAuthImpl's sign-in and lookup calls against an in-memory LDAP server that is filled
 * from an LDIF file and started once for the whole class. The server reads its bind account and
 * port from the same default properties file, so a new BsdnAuthImpl() reaches it with no further
 * setup. The server's access log drives a shared counter of open connections, which one test uses
 * to check that refused sign-ins leave no connection behind.
 */
package org.jalnonor.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Runs each job of BsdnAuthImpl against the sample directory in UnboundID's in-memory server,
 * listening where bsdn-auth-default.properties points.
 */
public class BsdnAuthImplTest {

    /**
     * Shared by every test: created in startDirectory and shut down in stopDirectory.
     */
    private static InMemoryDirectoryServer server;
    /**
     * Counts across all tests in the class, not per test, so any connection still open from an
     * earlier test also shows up here.
     */
    private static final AtomicInteger openConnections = new AtomicInteger();

    @BeforeClass
    public static void startDirectory() throws Exception {
        Properties props = new Properties();
        // If the resource is missing, the stream is null and props.load throws, so no test runs.
        try (InputStream in = BsdnAuthImplTest.class.getResourceAsStream("/bsdn-auth-default.properties")) {
            props.load(in);
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=bsdn,dc=org");
        // A null schema turns off schema checking, so the LDIF entries load without any attribute
        // definitions.
        config.setSchema(null);
        config.addAdditionalBindCredentials(props.getProperty("ldap.bindDn"), props.getProperty("ldap.passwd"));
        int port = new URI(props.getProperty("ldap.url")).getPort();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        // Counts the connections the server holds open, from its access log.
        config.setAccessLogHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each connect record adds one and each disconnect record takes one away, so at
                // rest the count equals the connections still open.
                if (record.getMessage().contains("] CONNECT ")) {
                    openConnections.incrementAndGet();
                } else if (record.getMessage().contains("] DISCONNECT ")) {
                    openConnections.decrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = new InMemoryDirectoryServer(config);
        // true clears the directory before import; the path is relative to the working directory,
        // so tests must run from the project root.
        server.importFromLDIF(true, "src/test/resources/bsdn.ldif");
        server.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    public void signsInByNickName() throws Exception {
        User user = new BsdnAuthImpl().authentication("alice", "alice-secret");

        assertEquals("alice@bsdn.org", user.getUid());
        assertEquals("alice", user.getNickName());
        assertEquals("alice@bsdn.org", user.getMail());
        // The expected avatar is the MD5 hex of the mail, appended to the avatar base URL.
        assertEquals("http://avatars.example/avatar/" + DigestUtils.md5Hex("alice@bsdn.org"), user.getAvatar());
        // Keyed by group name so that order doesn't matter; two groups with the same cn would
        // collapse into one entry.
        Map<String, String> groups = new HashMap<String, String>();
        for (Group group : user.getGroups()) {
            groups.put(group.getName(), group.getFullName());
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("developers", "cn=developers,ou=groups,dc=bsdn,dc=org");
        // A group nested under a member organisation must come back alongside the top-level group.
        expected.put("mk01-members", "cn=mk01-members,ou=mk01,ou=members,ou=groups,dc=bsdn,dc=org");
        assertEquals(expected, groups);
    }

    @Test
    public void signsInByUid() throws Exception {
        User user = new BsdnAuthImpl().authentication("bob@bsdn.org", "bob-secret");

        assertEquals("bob@bsdn.org", user.getUid());
        assertEquals("bob", user.getNickName());
    }

    @Test
    public void refusesBadCredentialsAndLockedUsers() throws Exception {
        final BsdnAuthImpl auth = new BsdnAuthImpl();

        // Refused in turn: an empty password, an unknown name, a wrong password and "*" as the
        // name; only carol, with the right password, gives UserLockedException.
        assertThrows(CredentialsInvalidException.class, () -> auth.authentication("alice", ""));
        assertThrows(CredentialsInvalidException.class, () -> auth.authentication("nobody", "alice-secret"));
        assertThrows(CredentialsInvalidException.class, () -> auth.authentication("alice", "wrong"));
        assertThrows(CredentialsInvalidException.class, () -> auth.authentication("*", "alice-secret"));
        assertThrows(UserLockedException.class, () -> auth.authentication("carol", "carol-secret"));
        // The user's own connection is closed on the refused sign-ins too.
        for (int i = 0; i < 50 && openConnections.get() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, openConnections.get());
    }

    @Test
    public void wrongServicePasswordFailsEveryCall() {
        final BsdnAuthImpl auth = new BsdnAuthImpl();
        // With a wrong service password, sign-in reports invalid credentials, while each lookup
        // throws IllegalStateException for both the nick-name and the uid form.
        auth.setPasword("wrong");

        assertThrows(CredentialsInvalidException.class, () -> auth.authentication("alice", "alice-secret"));
        assertThrows(IllegalStateException.class, () -> auth.getMembers());
        assertThrows(IllegalStateException.class, () -> auth.getUsersOfMember("mk01"));
        assertThrows(IllegalStateException.class, () -> auth.getMemersOfUser("alice"));
        assertThrows(IllegalStateException.class, () -> auth.getMemersOfUser("alice@bsdn.org"));
    }

    @Test
    public void listsMembers() {
        assertEquals(new HashSet<String>(Arrays.asList("mk01 First Member Ltd gold", "mk02 Second Member Ltd silver")),
                describe(new BsdnAuthImpl().getMembers()));
    }

    @Test
    public void listsEveryUserOfMemberButAdmin() {
        // Passes only if the result equals this set, with exactly these two uid= entries and no
        // admin entry.
        assertEquals(new HashSet<String>(Arrays.asList("uid=alice@bsdn.org", "uid=bob@bsdn.org")),
                new BsdnAuthImpl().getUsersOfMember("mk01"));
    }

    @Test
    public void listsMembersOfUser() throws Exception {
        final BsdnAuthImpl auth = new BsdnAuthImpl();

        assertEquals(new HashSet<String>(Arrays.asList("mk01 First Member Ltd gold")),
                describe(auth.getMemersOfUser("alice")));
        // Here an unknown nick name gives UserNameNotFoundException, whereas sign-in reports one
        // as invalid credentials.
        assertThrows(UserNameNotFoundException.class, () -> auth.getMemersOfUser("nobody"));
    }

    /**
     * Joins id, name and level with spaces; a null field shows as "null" and identical members
     * collapse.
     */
    private static HashSet<String> describe(Collection<Member> members) {
        HashSet<String> described = new HashSet<String>();
        for (Member member : members) {
            described.add(member.getMemberId() + " " + member.getName() + " " + member.getLevel());
        }
        return described;
    }
}
