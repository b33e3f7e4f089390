// Replacement for Brigadier's DynamicCommandExceptionType: only the members Fenvilia uses.
package com.mojang.brigadier.exceptions;

public class DynamicCommandExceptionType {
}
