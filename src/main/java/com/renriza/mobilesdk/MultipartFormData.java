/*
 * Describes one part of a multipart/form-data body. The part type is fixed at construction and
 * tells a reader whether to use the text value or the file. The field name labels the part in
 * either case.
 */
package com.renriza.mobilesdk;

import java.io.File;

/**
 * One part of a multipart/form-data request: a text field or a file.
 */
class MultipartFormData {

	enum DataType { File, Field }

	private final DataType dataType;
	private String fieldName;
	private String fieldValue;
	private File fieldFile;

	/**
	 * The name, value and file start null; set the ones the chosen type needs.
	 */
	MultipartFormData(DataType dataType) {
		this.dataType = dataType;
	}

	DataType getDataType() {
		return dataType;
	}

	String getFieldName() {
		return fieldName;
	}

	void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	String getFieldVale() {
		return fieldValue;
	}

	void setFieldVale(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	File getFieldFile() {
		return fieldFile;
	}

	void setFieldFile(File fieldFile) {
		this.fieldFile = fieldFile;
	}
}
