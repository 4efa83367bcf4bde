/*
 * Authenticates users and reads user, group and member data from an LDAP directory through JNDI.
 * The constructor fixes the connection settings once, taking each from an environment variable or
 * else from a properties file. Each lookup opens its own short-lived connections through bindDn
 * and releases them through closeResources in a finally block. A login first maps a nickname to a
 * uid with resolveUid, proves the password by binding as that user's DN, then reads the profile
 * and group list over service-account binds. Member queries search under the members subtree and
 * rebuild ids from cn and member attribute text.
 */
package org.jalnonor.authentication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bsdn Authentication Impl, which using Ldap as Authentication mechanism.
 * 
 */
public class BsdnAuthImpl implements BsdnAuth {

    private final static Logger logger = LoggerFactory.getLogger(BsdnAuthImpl.class);
    private static final String USER_SEARCH_BASE = "ou=users,dc=bsdn,dc=org";
    private static final String GROUP_SEARCH_BASE = "ou=groups,dc=bsdn,dc=org";
    /**
     * The members base lies inside the groups base, so a subtree search at GROUP_SEARCH_BASE also
     * reaches member entries.
     */
    private static final String MEMBER_SEARCH_BASE = "ou=members,ou=groups,dc=bsdn,dc=org";
    /**
     * Filter templates; callers pass the value through escapeFilterValue before formatting, so a
     * nickname such as a*b matches only literally and cannot widen the search.
     */
    private static final String NICK_NAME_FILTER = "(&(objectClass=bsdnAccount)(nickName=%s))";
    private static final String UID_FILTER = "(&(objectClass=bsdnAccount)(uid=%s))";
    private static final String AVATAR_URL = "http://avatars.example/avatar/%s";
    /**
     * Bind DN of a user; callers escape the uid with Rdn.escapeValue first, so uid a,b yields
     * uid=a\,b,ou=users,dc=bsdn,dc=org.
     */
    private static final String USER_DN = "uid=%s," + USER_SEARCH_BASE;

    /**
     * Filled once in the constructor and read only there, as the fallback for settings whose
     * environment variable is absent.
     */
    private Properties props = new Properties();

    /**
     * Service-account DN and password used by the no-argument bindDn for every directory search;
     * the setters below replace them after construction.
     */
    private String dn;
    private String passwd;
    /**
     * Provider URL and authentication type for every bind, user binds included; set only in the
     * constructor.
     */
    private String url;
    private String authType;

    /**
     * Resolves each of the four settings the same way: the environment variable wins, and the
     * property is read only when the variable is absent, so a set LDAP_URL overrides ldap.url.
     */
    public BsdnAuthImpl() {
        ClassLoader classLoader = getClass().getClassLoader();

        // try to find user defined bsdn-auth.properties in class path
        InputStream propStream = classLoader.getResourceAsStream("bsdn-auth.properties");

        if (propStream == null) {
            logger.warn("bsdn-auth.properties not found in classpath"
                    + ", loading default bsdn-auth.properties");
            // The user-defined file, when present, replaces this default entirely rather than
            // being merged with it.
            propStream = classLoader.getResourceAsStream("bsdn-auth-default.properties");
        }

        // try-with-resources closes whichever stream was found; a read error is logged and leaves
        // props empty or partly filled.
        try (InputStream in = propStream) {
            props.load(in);
        } catch (IOException e) {
            logger.warn("", e);
        }

        dn = System.getenv("LDAP_DN");
        logger.info("env LDAP_DN=" + dn);

        if (dn == null) {
            dn = props.getProperty("ldap.bindDn");
        }
        // These checks take effect only when the JVM runs with assertions enabled.
        assert dn != null;

        passwd = System.getenv("LDAP_PASSWD");
        // Only whether the password is set is logged, never its value.
        logger.info("env LDAP_PASSWD " + (passwd == null ? "not set" : "set"));

        if (passwd == null) {
            passwd = props.getProperty("ldap.passwd");
        }
        assert passwd != null;

        url = System.getenv("LDAP_URL");
        logger.info("env LDAP_URL=" + url);

        if (url == null) {
            url = props.getProperty("ldap.url");
        }
        assert url != null;

        authType = System.getenv("LDAP_AUTH_TYPE");
        logger.info("env LDAP_AUTH_TYPE=" + authType);

        if (authType == null) {
            authType = props.getProperty("ldap.authType");
        }
        assert authType != null;

    }

    /**
     * Set the dn param value.
     * 
     * @param dn
     */
    public void setDn(String dn) {
        // Read at each later bind, so the change applies to the next service-account connection
        // opened.
        this.dn = dn;
    }

    /**
     * Set the passwd param value.
     * 
     * @param passwd
     */
    public void setPasword(String passwd) {
        this.passwd = passwd;
    }

    /**
     * Bind to ldap server using dn.
     * 
     * @return DirContext
     * @throws CredentialsInvalidException, UnexpectedException
     */
    private DirContext bindDn() throws UnexpectedException, CredentialsInvalidException {
        return bindDn(this.dn, this.passwd);
    }

    /**
     * Bind to ldap server using user defined attributes.
     * 
     * @param binddn
     * @param passwd
     * @return DirContext
     * @throws CredentialsInvalidException, UnexpectedException
     */
    private DirContext bindDn(String binddn, String passwd) throws CredentialsInvalidException,
            UnexpectedException {

        DirContext ctx = null;
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Uses the JDK's built-in LDAP provider; url and authType come from the fields, so a user
        // bind differs from a service bind only in principal and credentials.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, this.url);
        env.put(Context.SECURITY_AUTHENTICATION, this.authType);
        env.put(Context.SECURITY_PRINCIPAL, binddn);
        env.put(Context.SECURITY_CREDENTIALS, passwd);
        try {
            // Creating the context performs the bind itself; every NamingException here, a refused
            // connection included, is reported as invalid credentials.
            ctx = new InitialLdapContext(env, null);
        } catch (NamingException e) {
            throw new CredentialsInvalidException("Username or Password invalid.", e);
        }
        // The caller owns the returned context and must close it, which each caller does through
        // closeResources.
        return ctx;
    }

    // Escapes the characters that are special in an LDAP search filter value.
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each special character becomes a backslash plus its two hex digits, as LDAP filter
        // syntax requires, so a*(b) becomes a\2a\28b\29 and matches literally.
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns a login name into a uid: a name containing @ is taken as the uid itself with no
     * directory call, while anything else is looked up as a nickName over a service bind. No match
     * throws UserNameNotFoundException; a search error becomes UnexpectedException.
     */
    private String resolveUid(String userName) throws CredentialsInvalidException,
            UnexpectedException, UserNameNotFoundException {
        if (userName.indexOf('@') != -1) {
            return userName;
        }

        NamingEnumeration<SearchResult> searchResults = null;
        DirContext ctx = bindDn();
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);

        try {
            searchResults = ctx.search(USER_SEARCH_BASE, String.format(NICK_NAME_FILTER, escapeFilterValue(userName)),
                    cons);
            if (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                Attributes attrs = result.getAttributes();
                // When several entries share a nickname, the first one the server returns wins.
                return (String) attrs.get("uid").get();
            } else {
                throw new UserNameNotFoundException("UserNameNotFound.");
            }
        } catch (NamingException e) {
            throw new UnexpectedException("unexpected error.", e);
        } finally {
            closeResources(ctx, searchResults);
        }
    }

    /**
     * Binds run in a fixed order: the user's own bind checks the password, a service bind reads
     * the profile, and another service bind lists groups, each closed before the next opens.
     */
    @Override
    public User authentication(String userName, String passwd)
            throws CredentialsInvalidException, UnexpectedException, UserLockedException {

        User userinfo = new User();

        // Rejected before any bind because under LDAP simple authentication an empty password
        // requests an unauthenticated bind, which a server may accept without checking the user.
        if (passwd == null || passwd.isEmpty()) {
            throw new CredentialsInvalidException("Username or Password invalid.");
        }

        // GET UID OF A USER
        String uid = null;
        try {
            uid = resolveUid(userName);
        } catch (UserNameNotFoundException e) {
            // Given the same message as a wrong password, so a caller cannot tell an unknown name
            // from a bad password.
            throw new CredentialsInvalidException("Username or Password invalid.");
        }

        // Rdn escaping suits the DN while the filters use escapeFilterValue; both are needed
        // because the two syntaxes treat different characters as special.
        String dn = String.format(USER_DN, Rdn.escapeValue(uid));
        // This bind is the password check itself, and it throws before any profile lookup when the
        // password is wrong. Its connection is not used after it, so it is closed at once.
        DirContext ctx = bindDn(dn, passwd);
        closeResources(ctx, null);
        DirContext ctxSearch = bindDn();
        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> searchResults = null;
        try {
            searchResults = ctxSearch
                    .search(USER_SEARCH_BASE, String.format(UID_FILTER, escapeFilterValue(uid)), cons);
            // If no entry matches, userinfo keeps a null uid, nickname and mail, and only groups
            // are set below.
            if (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                Attributes attrs = result.getAttributes();
                // Any activeStatus other than the string 1 counts as locked, and the check runs
                // before any profile field is copied.
                if (!"1".equals(attrs.get("activeStatus").get())) {
                    throw new UserLockedException("User Locked.");
                }
                userinfo.setUid(uid);
                userinfo.setAvatar(getAvatarUrl(uid));
                userinfo.setNickName((String) attrs.get("nickName").get());
                userinfo.setMail((String) attrs.get("mail").get());
            }
        } catch (NamingException e) {
            throw new UnexpectedException("unexpected error.", e);
        } finally {
            closeResources(ctxSearch, searchResults);
        }

        // A new service bind is needed because ctxSearch was closed in the finally block above.
        DirContext gCtx = bindDn();
        try {
            userinfo.setGroups(getGroupsOfUser(dn, gCtx));
        } catch (NamingException e) {
            throw new UnexpectedException("unexpected error.", e);
        } finally {
            closeResources(gCtx, searchResults);
        }

        return userinfo;
    }

    /**
     * Hashes the uid with MD5 into 32 lowercase hex characters and places them in the AVATAR_URL
     * template, so the same uid always yields the same URL.
     */
    private String getAvatarUrl(String uid) {
        return String.format(AVATAR_URL, DigestUtils.md5Hex(uid));
    }

    /**
     * Lists groups whose member attribute holds exactly this DN across the whole groups subtree;
     * the name comes from cn and fullName is the entry's full DN. The caller opens and closes ctx
     * and maps any NamingException.
     */
    private Collection<Group> getGroupsOfUser(String dn, DirContext ctx)
            throws CredentialsInvalidException, UnexpectedException,
            NamingException {
        NamingEnumeration<SearchResult> searchResults = null;
        List<Group> groups = new ArrayList<Group>();

        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The DN already holds Rdn escapes, so a backslash in it is escaped again here: uid a,b
        // gives member=uid=a\5c,b,... in the filter.
        searchResults = ctx.search(GROUP_SEARCH_BASE, String.format("member=%s", escapeFilterValue(dn)), searchCtrls);
        while (searchResults.hasMore()) {
            SearchResult result = searchResults.next();
            Attributes attrs = result.getAttributes();
            Group groupinfo = new Group();
            groupinfo.setName((String) attrs.get("cn").get());
            groupinfo.setFullName(result.getNameInNamespace());
            groups.add(groupinfo);
        }

        return groups;
    }

    /**
     * Closes the enumeration before its context; either may be null, and close failures are only
     * printed, so a finally block never replaces an exception already in flight.
     */
    private void closeResources(DirContext ctx, NamingEnumeration<SearchResult> resultsEnum) {
        if (resultsEnum != null) {
            try {
                resultsEnum.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists each member entry whose ou starts with mk, mapping ou to id, description to name and
     * businessCategory to level.
     */
    @Override
    public Collection<Member> getMembers() {
        DirContext ctx = null;
        try {
            // Bind failures become IllegalStateException because the interface declares no checked
            // exceptions for this method.
            ctx = bindDn(this.dn, this.passwd);
        } catch (CredentialsInvalidException e1) {
            throw new IllegalStateException(e1);
        } catch (UnexpectedException e1) {
            throw new IllegalStateException(e1);
        }

        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> searchResults = null;
        Collection<Member> members = new ArrayList<Member>();

        try {
            searchResults = ctx.search(MEMBER_SEARCH_BASE, "ou=mk*", cons);
            while (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                Attributes attrs = result.getAttributes();
                String memberId = (String) attrs.get("ou").get();
                String name = (String) attrs.get("description").get();
                String memberlevel = (String) attrs.get("businessCategory").get();
                Member member = new Member();
                member.setMemberId(memberId);
                member.setName(name);
                member.setLevel(memberlevel);
                members.add(member);
            }
        } catch (NamingException e) {
            // A search error is printed and the members read so far are returned, so the list may
            // be partial.
            e.printStackTrace();
        } finally {
            closeResources(ctx, searchResults);
        }

        return members;
    }

    /**
     * Collects member values of the group named after memberId with a -members suffix, dropping
     * the admin entry; the HashSet removes a value repeated across matching entries.
     */
    @Override
    public Collection<String> getUsersOfMember(String memberId) {
        DirContext ctx = null;
        try {
            ctx = bindDn(this.dn, this.passwd);
        } catch (CredentialsInvalidException e1) {
            throw new IllegalStateException(e1);
        } catch (UnexpectedException e1) {
            throw new IllegalStateException(e1);
        }

        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> searchResults = null;
        HashSet<String> uidHashSet = new HashSet<String>();

        try {
            // With memberId mk01 the filter is cn=mk01-members; the id is escaped so a * in it
            // cannot act as a wildcard.
            searchResults = ctx.search(MEMBER_SEARCH_BASE, String.format("cn=%s-members", escapeFilterValue(memberId)),
                    cons);
            while (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                Attributes attrs = result.getAttributes();

                // Every member value but the admin's is kept up to its first comma, so
                // uid=bob,ou=users,dc=bsdn,dc=org becomes uid=bob and the uid= prefix stays.
                NamingEnumeration<?> memberValues = attrs.get("member").getAll();
                while (memberValues.hasMore()) {
                    String member = (String) memberValues.next();
                    if (!"uid=admin,ou=system".equals(member)) {
                        uidHashSet.add(member.split(",")[0]);
                    }
                }
            }
        } catch (NamingException e) {
            e.printStackTrace();
        } finally {
            closeResources(ctx, searchResults);
        }

        return uidHashSet;
    }

    /**
     * Finds member groups listing the user's DN, derives member ids from their cn, then reads each
     * id's member entry over its own bind. UserNameNotFoundException from resolveUid passes
     * through, while other failures in the first two steps become IllegalStateException.
     */
    @Override
    public Collection<Member> getMemersOfUser(String userName) throws UserNameNotFoundException {
        // Get uid
        String uid = null;
        try {
            uid = resolveUid(userName);
        } catch (CredentialsInvalidException e2) {
            throw new IllegalStateException(e2);
        } catch (UnexpectedException e2) {
            throw new IllegalStateException(e2);
        }

        String dn = String.format(USER_DN, Rdn.escapeValue(uid));
        DirContext ctx = null;
        try {
            ctx = bindDn();
        } catch (CredentialsInvalidException e1) {
            throw new IllegalStateException(e1);
        } catch (UnexpectedException e1) {
            throw new IllegalStateException(e1);
        }

        SearchControls cons = new SearchControls();
        cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> searchResults = null;
        HashSet<String> memberIdSet = new HashSet<String>();

        try {
            searchResults = ctx.search(MEMBER_SEARCH_BASE, String.format("member=%s", escapeFilterValue(dn)), cons);
            while (searchResults.hasMore()) {
                SearchResult result = searchResults.next();
                Attributes attrs = result.getAttributes();
                // Only cn values containing members count, and the id is the text before the first
                // hyphen, so mk01-members yields mk01.
                if (((String) attrs.get("cn").get()).contains("members")) {
                    String memberId = ((String) attrs.get("cn").get()).split("-")[0];
                    if (!memberIdSet.contains(memberId)) {
                        memberIdSet.add(memberId);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeResources(ctx, searchResults);
        }

        Collection<Member> members = new HashSet<Member>();
        // Each id gets a fresh bind because ctx was closed after the first search; a failing
        // lookup is printed and skipped, so the result may lack some ids.
        for (String memberId : memberIdSet) {
            DirContext pCtx = null;
            NamingEnumeration<SearchResult> searchRes = null;
            try {
                try {
                    pCtx = bindDn();
                } catch (UnexpectedException e) {
                    throw new IllegalStateException(e);
                } catch (CredentialsInvalidException e) {
                    throw new IllegalStateException(e);
                }

                searchRes = pCtx.search(MEMBER_SEARCH_BASE, String.format("ou=%s", memberId), cons);
                // Only the first entry matching ou=<id> is used.
                if (searchRes.hasMore()) {
                    SearchResult result = searchRes.next();
                    Attributes attrs = result.getAttributes();
                    Member member = new Member();
                    String name = (String) attrs.get("description").get();
                    String memberlevel = (String) attrs.get("businessCategory").get();
                    member.setName(name);
                    member.setMemberId(memberId);
                    member.setLevel(memberlevel);
                    members.add(member);
                }
            } catch (NamingException e) {
                e.printStackTrace();
            } finally {
                closeResources(pCtx, searchRes);
            }
        }

        return members;
    }
}
