/*
 * A datadroid service hook that maps each request type built by RequestFactory to a new operation
 * object that carries it out. The case labels must stay in step with the REQUEST_TYPE constants. A
 * request created with a type that has no case here fails with IllegalArgumentException instead of
 * running.
 */
package com.melvinia.onlineshield.communication;

import com.foxykeep.datadroid.service.RequestService;
import com.melvinia.onlineshield.communication.operations.CreateCertificateOperation;
import com.melvinia.onlineshield.communication.operations.ExtendLicenseOperation;
import com.melvinia.onlineshield.communication.operations.GetCertificatesOperation;
import com.melvinia.onlineshield.communication.operations.GetLicenseOperation;
import com.melvinia.onlineshield.communication.operations.GetLicenseStatusOperation;
import com.melvinia.onlineshield.communication.operations.GetMyIpOperation;
import com.melvinia.onlineshield.communication.operations.GetServerListOperation;
import com.melvinia.onlineshield.communication.operations.GetServerOperation;
import com.melvinia.onlineshield.communication.operations.GetWindowsVersionOperation;
import com.melvinia.onlineshield.communication.operations.PrepareConnectionOperation;

public class CommunicationService extends RequestService {
	
	@Override
	public Operation getOperationForType(int requestType) {
		Operation o;
		// For example, getMyIpAddress builds type 7, which reaches the GET_MY_IP case and yields a
		// new GetMyIpOperation. A fresh instance is created on every call, so operations share no
		// fields through this method.
		switch (requestType) {
		case RequestFactory.REQUEST_TYPE_GET_LICENSE:
			o = new GetLicenseOperation();
			break;
		case RequestFactory.REQUEST_TYPE_CREATE_CERT:
			o = new CreateCertificateOperation();
			break;
		case RequestFactory.REQUEST_TYPE_GET_CERT:
			o = new GetCertificatesOperation();
			break;
		case RequestFactory.REQUEST_TYPE_GET_SERVER_ADDRESS:
			o = new GetServerOperation();
			break;
		case RequestFactory.REQUEST_TYPE_GET_LICENSE_STATUS:
			o = new GetLicenseStatusOperation();
			break;
		case RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION:
			o = new PrepareConnectionOperation();
			break;
		case RequestFactory.REQUEST_TYPE_EXTEND_LICENSE:
			o = new ExtendLicenseOperation();
			break;
		case RequestFactory.REQUEST_TYPE_GET_MY_IP:
			o = new GetMyIpOperation();
			break;
		case RequestFactory.REQUEST_TYPE_GET_SERVER_LIST:
			o = new GetServerListOperation();
			break;
		case RequestFactory.REQUEST_TYPE_GET_WINDOWS_VERSION:
			o = new GetWindowsVersionOperation();
			break;
		default:
			// Types outside 0 to 9, such as 10, throw here instead of returning null.
			throw new IllegalArgumentException("Unknown request type: " + requestType);
		}
		return o;
	}
	
}
