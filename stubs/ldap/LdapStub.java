/*
 * Stand-in for the Active Directory server (not AD): the UnboundID in-memory directory server
 * (com.unboundid:unboundid-ldapsdk 6.0.11), bound to 127.0.0.1, seeded with a few AD-style entries:
 * OUs, users with sAMAccountName, userPrincipalName, name, distinguishedName, objectCategory, memberOf.
 * Like AD it accepts a simple bind by user principal name (user@domain) as well as by DN. No schema checking.
 *
 * Settings (-D): ldap.port 10389, ldap.domain calvizo.local (base DN DC=calvizo,DC=local),
 * ldap.adminPassword Passw0rd!  (manager account: administrator@<domain>).
 * Seeded users (password Passw0rd! each): zhangsan and lisi in OU=Dev,OU=RPA; wangwu in OU=Ops,OU=RPA; their cn and
 * name are their account name, as in directories where the AD assistant login (name, keyed by sAMAccountName) finds them.
 * Run: java -cp <unboundid-ldapsdk.jar> stubs/ldap/LdapStub.java
 */
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LdapStub {

    static final Map<String, String> UPN_TO_DN = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("ldap.port", 10389);
        String domain = System.getProperty("ldap.domain", "calvizo.local");
        String password = System.getProperty("ldap.adminPassword", "Passw0rd!");
        String base = "DC=" + String.join(",DC=", domain.split("\\."));

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        // No schema, so any attribute is stored as given. AD rejects attributes its schema does
        // not define.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest bind = request.getRequest();
                // Only seeded principal names are mapped, and other bind names pass unchanged. AD
                // resolves any account's principal name.
                String dn = UPN_TO_DN.get(bind.getBindDN().toLowerCase());
                if (dn != null) {
                    request.setRequest(new SimpleBindRequest(dn, bind.getPassword().getValue()));
                }
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);

        server.add(new Entry(base, attrs("objectClass", "top", "objectClass", "domain", "dc", domain.split("\\.")[0],
                "distinguishedName", base)));
        ou(server, "RPA", base);
        ou(server, "Dev", "OU=RPA," + base);
        ou(server, "Ops", "OU=RPA," + base);
        ou(server, "Users", base);
        user(server, "administrator", "Administrator", "OU=Users," + base, domain, password);
        user(server, "zhangsan", "zhangsan", "OU=Dev,OU=RPA," + base, domain, "Passw0rd!");
        user(server, "lisi", "lisi", "OU=Dev,OU=RPA," + base, domain, "Passw0rd!");
        user(server, "wangwu", "wangwu", "OU=Ops,OU=RPA," + base, domain, "Passw0rd!");
        server.startListening();
        System.out.println("LDAP stand-in on 127.0.0.1:" + port + " base " + base);
    }

    static void ou(InMemoryDirectoryServer server, String name, String parent) throws Exception {
        String dn = "OU=" + name + "," + parent;
        server.add(new Entry(dn, attrs("objectClass", "top", "objectClass", "organizationalUnit", "ou", name, "name", name,
                "distinguishedName", dn, "objectCategory", "CN=Organizational-Unit,CN=Schema,CN=Configuration," + base(parent))));
    }

    static void user(InMemoryDirectoryServer server, String account, String name, String parent, String domain, String password) throws Exception {
        String dn = "CN=" + name + "," + parent;
        String upn = account + "@" + domain;
        // Here memberOf is stored and names the parent OU. In AD the server maintains it, listing
        // groups.
        server.add(new Entry(dn, attrs("objectClass", "top", "objectClass", "person", "objectClass", "organizationalPerson",
                "objectClass", "user", "cn", name, "name", name, "sAMAccountName", account, "userPrincipalName", upn,
                "distinguishedName", dn, "objectCategory", "CN=Person,CN=Schema,CN=Configuration," + base(parent),
                "memberOf", parent, "description", name, "userPassword", password)));
        UPN_TO_DN.put(upn.toLowerCase(), dn);
    }

    static String base(String dn) {
        return dn.substring(dn.indexOf("DC="));
    }

    static com.unboundid.ldap.sdk.Attribute[] attrs(String... nameValues) {
        com.unboundid.ldap.sdk.Attribute[] result = new com.unboundid.ldap.sdk.Attribute[nameValues.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = new com.unboundid.ldap.sdk.Attribute(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        return result;
    }
}
