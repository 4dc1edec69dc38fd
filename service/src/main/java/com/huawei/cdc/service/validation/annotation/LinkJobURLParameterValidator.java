package com.huawei.cdc.service.validation.annotation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Class<br>
 * This class {@link LinkJobURLParameterValidator} has validation logic to validate <br>
 * incoming request and verify whether passed <b>Link Job parameter is valid or not</b>. <br>
 */
public class LinkJobURLParameterValidator 
   implements ConstraintValidator<LinkJobURLParameters, Map<String, String>>{
	
	private List<String> expectedValues;
	private String returnMessage;
	
	@Override
	public void initialize(LinkJobURLParameters linkJobURLParameters) {
		expectedValues = Arrays.asList(linkJobURLParameters.linkURLParams());
		// The violation message is the annotation message followed by the allowed names, so
		// "Invalid " with names a and b gives "Invalid [a, b]".
		returnMessage = linkJobURLParameters.message().concat(expectedValues.toString());
	}
	
	/**
	 * method<br>
	 * This method used to validate incoming request and compare its parameter names with<br>
	 * the expected values of {@link LinkJobURLParameters} and report a violation if a name is not expected.<br>
	 * 
	 * @param targetParam 				{@link Map} Parameters<br>
	 * @param constrantValidatorContext {@link ConstraintValidatorContext}<br>
	 */
	@Override
	public boolean isValid(Map<String, String> targetParam, 
			               ConstraintValidatorContext constrantValidatorContext) {
		
		boolean isValid = true;
		// An empty map passes. A null map throws NullPointerException here.
		for(String param : targetParam.keySet()) {
			isValid = expectedValues.contains(param);
			// Stop at the first unexpected name so a later valid name cannot reset the result.
			if(!isValid){ break; }
		}
		if(!isValid) {
			// Without this, the default message would also be reported alongside the one listing
			// the allowed names.
			constrantValidatorContext.disableDefaultConstraintViolation();
			constrantValidatorContext.buildConstraintViolationWithTemplate(this.returnMessage)
			                         .addConstraintViolation();
		}
		return isValid;
	}

}
