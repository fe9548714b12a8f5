package Conditions;

// a condition's parameters: the extension's conditions take none
public class CCndExtension
{
}
