// Stands in for the host server's class.
package com.dalvovel.password.policy;

import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.Realm;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.ResourceNotFoundException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

@Service
public class PasswordPolicyResourceService {

	final List<PasswordPolicyResource> policies = new CopyOnWriteArrayList<>();

	public PasswordPolicyResource getResourceByName(String name, Realm realm) throws ResourceNotFoundException {
		for (PasswordPolicyResource policy : policies) {
			if (policy.getRealm() == realm && policy.getName().equals(name)) {
				return policy;
			}
		}
		throw new ResourceNotFoundException("PasswordPolicyResourceService", "error.policyNotFound", name);
	}

	public void createResource(PasswordPolicyResource policy, Map<String, String> properties) {
		policies.add(policy);
	}

	public void updateResource(PasswordPolicyResource policy) throws ResourceException, AccessDeniedException {
		if (!policies.contains(policy)) {
			policies.add(policy);
		}
	}

	public PasswordPolicyResource getDefaultPolicy(Realm realm, String provider) {
		for (PasswordPolicyResource policy : policies) {
			if (policy.getRealm() == realm && policy.isDefaultPolicy() && provider.equals(policy.getProvider())) {
				return policy;
			}
		}
		return null;
	}
}
