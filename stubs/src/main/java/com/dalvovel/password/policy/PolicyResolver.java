// Stands in for the host server's class.
package com.dalvovel.password.policy;

import com.dalvovel.realm.Principal;
import com.dalvovel.realm.Realm;

public interface PolicyResolver {

	PasswordPolicyResource getDefaultPasswordPolicy(Realm realm);

	PasswordPolicyResource resolvePrincipalPasswordPolicy(Principal principal);
}
