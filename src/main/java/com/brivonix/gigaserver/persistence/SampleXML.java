/*
 * Saves one sample User through AbstractionXMLImplementor backed by XMLPersistenceImplementor,
 * then prints the id of every stored entity.
 */
package com.brivonix.gigaserver.persistence;

import com.brivonix.gigautil.interfaces.Identiable;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.User;

public class SampleXML {
	public static void main(String[] args) {
		User user = new User();
		user.setName("Sample User");
		user.setAddress("Rua Exemplo, 100");
		user.setCpf("000000000-00");
		user.setDescription("usuário master");
		
		// The storage directory is whatever BundleUtil.getString returns for this key.
		AbstractionXMLImplementor abs = new AbstractionXMLImplementor(new XMLPersistenceImplementor(BundleUtil.getString("D:/")));
		abs.create(user);
		
		for(Identiable entity : abs.getAll())
			System.out.println(entity.getId());
	}

}
