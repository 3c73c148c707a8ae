@echo off
rem Aggiornamento di Ip-Tv.Solution: copia il pacchetto in
rem %USERPROFILE%\Desktop\IPTvSolution-Updates\latest sopra la cartella di questo script,
rem cosi version.txt e i file che lo accompagnano sostituiscono quelli installati.
set "AGGIORNAMENTI=%USERPROFILE%\Desktop\IPTvSolution-Updates\latest"
if not exist "%AGGIORNAMENTI%\" (
    echo Nessun aggiornamento in "%AGGIORNAMENTI%"
    exit /b 1
)
xcopy "%AGGIORNAMENTI%\*" "%~dp0" /E /I /Y
