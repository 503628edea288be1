package com.garlerel.zjjk.network;

/**
 * The backend actions of the app's requests, each with the function id its listener reports.
 * Every RequestHttp member posts to {@code Action.X.getName()}, so a request kept for later
 * (RequestCache, by function id) is sent again to the same action: see {@link #forRequestId}.
 * A request's single file goes in the form field {@link Action#getFileField()} ({@link #FILE_FIELD}
 * unless the action says otherwise); the ids of the files
 * uploaded first go, joined by commas, in {@link #FILE_IDS_FIELD}. The name of an Action is also
 * what an upload (function 18) says it is for.
 */
public class ActionConfig {

	/** The form field of the one file a request carries. */
	public static final String FILE_FIELD = "file";
	/** The form field of the uploaded files' ids, joined by commas. */
	public static final String FILE_IDS_FIELD = "fileIds";

	public enum Action {
		ACCEPT_CAR("acceptCar", 4, "photo"),
		RETURN_CAR("returnCar", 5, "photo"),
		ADD_OIL("addOil", 6, "photo"),
		DISPATCH_CAR("dispatchCar", 9),
		SUBMIT_CONTAINER_NO("submitContainerNo", 10),
		SUBMIT_ARRIVE("submitArrive", 11),
		SUBMIT_SIGN("submitSign", 12),
		FINISH_JOB("finishJob", 13),
		UPLOAD_FILE("uploadFile", 18),
		ADD_TRAILER("addTrailer", 19),
		THROW_TRAILER("throwTrailer", 20),
		REPORT_EXCEPTION("reportException", 21),
		PICK_PERSON("pickPerson", 23),
		DELIVERY_PERSON("deliveryPerson", 24),
		ACCEPT_CONFIRM("acceptConfirm", 25),
		FINISH_LOADING("finishLoading", 26),
		REJECT_TRUCK_ORDER("rejectTruckOrder", 27),
		ADD_TALLYING("addTallying", 28),
		ADD_TALLYING_DETAIL("addTallyingDetail", 29),
		SUBMIT_ESTIMATE_TIME("submitEstimateTime", 30),
		GET_RECEIPT_BARCODE("getReceiptBarcode", 32),
		VALIDATE_SIGN_CODE("validateSignCode", 33),
		SEND_DELIVERY_MESSAGE("sendDeliveryMessage", 34),
		RECEIVE_JOB_BY_BARCODE("receiveJobByBarcode", 15),
		GET_MY_TRUCK_ORDERS("getMyTruckOrders", 16),
		UPDATE_PASSWORD("updatePassword", 17),
		GET_MY_TRAILERS("getMyTrailers", 36);

		private final String name;
		private final int requestId;
		private final String fileField;

		Action(String name, int requestId) {
			this(name, requestId, FILE_FIELD);
		}

		Action(String name, int requestId, String fileField) {
			this.name = name;
			this.requestId = requestId;
			this.fileField = fileField;
		}

		/** The backend action's name. */
		public String getName() {
			return name;
		}

		/** The form field of the one file the request carries. */
		public String getFileField() {
			return fileField;
		}
	}

	/** The action of a function id, or null when no action has that id. */
	public static Action forRequestId(int requestId) {
		for (Action action : Action.values()) {
			if (action.requestId == requestId) {
				return action;
			}
		}
		return null;
	}

	/** The action the files of a kept request are uploaded for before it is sent. */
	public static Action uploadActionOf(int requestId) {
		switch (requestId) {
		case 26:
			// the packing list's photos are uploaded as tallying photos, as the screen does
			return Action.ADD_TALLYING;
		default:
			return forRequestId(requestId);
		}
	}
}
