package com.zaldelin.faberlicapp.registerForm;

/**
 * The registration form RegistForm, as DataHolder.openRegistrActivity opens it for this country.
 */
public class RegisterFormRussia extends RegistForm {
}
