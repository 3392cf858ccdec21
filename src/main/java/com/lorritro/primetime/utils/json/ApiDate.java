package com.lorritro.primetime.utils.json;

import java.util.Date;

/**
 * A date as the PrimeTime server writes it. Utils' Gson reads and writes it in that form.
 */
public class ApiDate extends Date {
}
